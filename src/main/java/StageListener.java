public interface StageListener
{
    /**
     * Called by HudItem.attach with the stage it has just set.
     */
    public abstract void onStage(int i);
}
