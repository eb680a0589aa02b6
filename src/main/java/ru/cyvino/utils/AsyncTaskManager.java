/*
 * Holds a progress dialog and a state, and delivers SUCCESS or ERROR to a Listener once one is
 * attached. setListener(null) hides a running dialog. Attaching a listener replays the current
 * state, so a result reached while detached is delivered later.
 */
package ru.cyvino.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

public class AsyncTaskManager {
    private Listener listener;
    private ProgressDialog dialog;
    private Context context;
    private State state = State.NONE;

    public AsyncTaskManager(Context context) {
        this.context = context;
        createDialog();
    }

    private void createDialog() {
        dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage("Loading");
        dialog.setCancelable(false);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void triggerState() {
        switch (state) {
            case RUNNING:
                dialog.show();
                break;
            case SUCCESS:
                listener.onSuccess();
                // Reset to NONE after delivery, so the same result is not reported again when
                // another listener is attached.
                state = State.NONE;
                break;
            case ERROR:
                listener.onError();
                state = State.NONE;
                break;
            case NONE:
            default:
                break;
        }
    }

    private void setState(State state) {
        this.state = state;
        // Without a listener the state is only stored, and setListener triggers it later.
        if (listener != null) {
            triggerState();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        if (listener == null) {
            switch (state) {
                case RUNNING:
                    dialog.dismiss();
                    break;
            }
        } else {
            triggerState();
        }
    }

    public enum State {
        NONE,
        RUNNING,
        SUCCESS,
        ERROR
    }

    public interface Listener {
        void onSuccess();

        void onError();
    }

}
