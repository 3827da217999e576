// Stand-in for the platform's BasedataControllerSourceEnum: where a basedata filter is asked for.
package kd.bos.form.field.events;

public enum BasedataControllerSourceEnum {
    LIST,
    F7
}
