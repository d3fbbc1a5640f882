package tormevan.android.sketchlens.noticeAPI;

public interface HTTPListener {

    public void onSuccess(String response, int statusCode);
    public void onFailure(int statusCode);
    // Called at end of transfer regardless of success / failure
    public void onFinish();

}
