// Stand-in for the platform's InitOperateOptionEventArgs: the source is the FormOperate whose option may be set.
package kd.bos.form.events;

import java.util.EventObject;

public class InitOperateOptionEventArgs extends EventObject {
    public InitOperateOptionEventArgs(Object source) {
        super(source);
    }
}
