/*
 * Runs, on whatever thread executes it, a one-time user sync with a third-party platform. The
 * UserOperationUtils call is chosen from the type given at construction, and the DINGDING branch
 * is the only one that does not pass the form view.
 */
package kd.bos.sec.user.task;

import kd.bos.form.IFormView;
import kd.bos.sec.user.utils.UserOperationUtils;

public class SynThirdAppTask implements Runnable {
    private IFormView view;
    private SynUserTypeEnum type;

    public SynThirdAppTask(IFormView view , SynUserTypeEnum type) {
        this.view = view;
        this.type = type;
    }

    @Override
    public void run() {
        synThirdByType();
    }


    /**
     * A type with no case falls to the default branch, so the task finishes without syncing
     * anything.
     */
    private void synThirdByType() {
        switch (type) {
            case DINGDING:
                UserOperationUtils.synDing();
                break;
            case WXQYH:
                UserOperationUtils.synWxqyh(view);
                break;
            case WELINK:
                UserOperationUtils.synWeLink(view);
                break;
            default:
                break;
        }

    }

}
