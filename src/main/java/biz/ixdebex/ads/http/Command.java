/*
 * Contract for a request that starts with execute, can be cancelled, and hands its data and error
 * code to a single OnCommandResultListener.
 */
package biz.ixdebex.ads.http;

public interface Command {
    /**
     * Error code for a command that succeeded.
     */
    public static final int ERR_SUCCESS = 0;
    interface OnCommandResultListener {
        public void onCommandCompleted(Command command);
    }

    public Object getData();

    public int getErrorCode();

    public String getErrorMessage();

    public void setData(Object data);

    public void setOnCommandResult(OnCommandResultListener listener);

    public void execute();

    public void cancel();

}
