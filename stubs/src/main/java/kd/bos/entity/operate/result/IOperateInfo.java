// Stand-in for the platform's operation message: a message against a record's pk.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
