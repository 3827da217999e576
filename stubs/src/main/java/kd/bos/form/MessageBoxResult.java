// Stand-in for the platform's MessageBoxResult: the answer to a confirmation.
package kd.bos.form;

public enum MessageBoxResult {
    Yes,
    No
}
