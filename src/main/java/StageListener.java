public interface StageListener
{
    /**
     * Called by HudItem.setListener with the stage it has just set.
     */
    public abstract void onStage(int stage);
}
