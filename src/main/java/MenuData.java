/**
 * Holds one menu's labels, position, size, colour and its selection and scroll counters; the
 * constructor copies non-null labels into a new array and sets count to the label array's length.
 */
final class MenuData
{
  String[] labels = null;
  int spacing = 5;
  int x = 0;
  int color = 16449454;
  int selected = 0; int count = 0;
  int scroll = 0;
  int width = 0; int height = 0;

  MenuData(GameMenu menu, String[] labels, int type, int x, int width, int height) {
    if (labels != null) {
      this.labels = new String[labels.length];
      for (int i = 0; i < labels.length; i++)
        if (null != labels[i])
          this.labels[i] = labels[i];
    }
    this.x = x;
    if (labels != null)
      this.count = labels.length;
    this.width = width;
    this.height = height;
  }
}
