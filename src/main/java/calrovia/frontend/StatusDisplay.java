/*
 * Reports errors, toggles a busy state, and runs a Runnable or Callable under a titled, optionally
 * cancelable dialog.
 */
package calrovia.frontend;

import java.util.concurrent.Callable;

public interface StatusDisplay
{
    public void reportError(String msg, Exception e);
    public void setWorking(boolean working);
    public void showDialogWhile(String title, boolean canCancel, Runnable r);
    public <T> T showDialogWhile(String title, boolean canCancel, Callable<T> r);
}
