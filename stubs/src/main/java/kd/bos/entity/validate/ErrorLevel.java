// Stand-in for the platform's error level of an operation or validation message.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error,
    FatalError
}
