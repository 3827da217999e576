// Stand-in for the platform's OperationStatus of a shown bill.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW,
    EDIT,
    VIEW
}
