/*
 * Shows the progress of a user sync by polling a shared distributed cache that a sync task fills.
 * afterBindData hides both failure labels and starts the bar. Each progress tick then reads the
 * cache keys, all prefixed by SynDingTalkTask.getCacheKeyPrefix(). A non-empty error message stops
 * the bar and shows the message. Otherwise the bar is set to the completed/total percentage and
 * stops at 100 with a finish message chosen by sync type.
 */
package kd.bos.sec.user.plugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.sec.user.task.SynDingTalkTask;
import kd.bos.util.StringUtils;

/**
 * @description: 同步弹出进度框插件
 */
public class UserSynProgressPlugin extends AbstractFormPlugin {

    /**
     * Key of the progress bar control; it is also hidden by name when a failure switches to the
     * error layout.
     */
    private static final String PROGRESSBARAP = "progressbarap";

    private static final String BOS_SEC_USER = "bos-sec-user";

    /**
     * 用户同步进度缓存
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("bos_user_sync",
                    new DistributeCacheHAPolicy(true, true));


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        getView().setVisible(false,"syn_dingtalk_err_msg");
        getView().setVisible(false,"label_fail_msg");
        progressBar.start();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final IFormView view = this.getView();
        final ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        final Label label = view.getControl("syn_dingtalk_labelap");
        final Label labelError = view.getControl("syn_dingtalk_err_msg");
        progressBar.addProgressListener(new ProgresssListener() {

            @Override
            public void onProgress(ProgressEvent progressEvent) {
                // Both values are read on every tick, so the form reflects whatever the sync task
                // last wrote to the shared cache.
                String progressBarDisable = (String) cache.get(SynDingTalkTask.getCacheKeyPrefix() + "progressbarap_disable");
                String errorMsg = (String) cache.get(SynDingTalkTask.getCacheKeyPrefix() + "errormsg");
                if (StringUtils.isNotEmpty(errorMsg)) {
                    progressBar.stop();
                    // Only the exact string "true" picks the full failure layout, which hides the
                    // bar and its label and shows the error controls. Any other value, or none,
                    // writes the error into the normal label.
                    if ("true".equals(progressBarDisable)) {
                        view.setVisible(false, PROGRESSBARAP, "syn_dingtalk_labelap");
                        view.setVisible(true, "syn_dingtalk_err_msg");
                        view.setVisible(true, "label_fail_msg");
                        labelError.setText(errorMsg);
                    } else {
                        label.setText(errorMsg);
                    }
                } else {
                    String synType = (String) cache.get(SynDingTalkTask.getCacheKeyPrefix() + "synType");
                    String text = ResManager.loadKDString("同步“%s”人员信息完成。", "UserSynProgressPlugin_2", BOS_SEC_USER);
                    // "welink" and "wxqyh" fill the %s of the localized template with a platform
                    // name; every other type replaces the template with the fixed message M00057.
                    switch (synType) {
                        case "welink":
                            text = String.format(text, ResManager.loadKDString("华为WeLink", "UserSynProgressPlugin_0", BOS_SEC_USER));
                            break;
                        case "wxqyh":
                            text = String.format(text, ResManager.loadKDString("企业微信", "UserSynProgressPlugin_1", BOS_SEC_USER));
                            break;
                        default:
                            text = UserMessage.getMessage("M00057");

                    }
                    int percent = getPercent();
                    // Floor rounding can still give more than 100 when completed exceeds total, so
                    // the value is clamped before the bar is stopped.
                    if (percent >= 100) {
                        percent = 100;
                        setProgress(progressEvent, percent);
                        progressBar.stop();
                        label.setText(text);
                    } else {
                        setProgress(progressEvent, percent);
                    }
                }
            }

            private void setProgress(ProgressEvent progress, int per) {
                progress.setProgress(per);
            }

        });
    }
    /**
     * Returns 0 while either count is absent or empty, so the bar stays at zero until the task has
     * written both.
     */
    private int getPercent() {
        int percent = 0;
        String completedCount = (String) cache.get(SynDingTalkTask.getCacheKeyPrefix() + "completed-count");
        String totalCount = (String) cache.get(SynDingTalkTask.getCacheKeyPrefix() + "total-count");
        if(StringUtils.isNotEmpty(completedCount) && StringUtils.isNotEmpty(totalCount)){
            // Rounds down (FLOOR) at scale 3, e.g. 2 of 3 gives 0.666 → 66.6 → 66. A
            // total of "0" throws ArithmeticException.
            percent = new BigDecimal(completedCount).divide(new BigDecimal(totalCount), 3, RoundingMode.FLOOR).multiply(new BigDecimal(100)).intValue();
        }
        return percent;
    }
}
