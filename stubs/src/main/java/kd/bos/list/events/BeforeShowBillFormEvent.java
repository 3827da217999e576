// Stand-in for the platform's BeforeShowBillFormEvent: a list about to open one of its bills.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.CancelableEvent;

public class BeforeShowBillFormEvent extends CancelableEvent {
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
