// Stand-in for the platform's language enum.
package kd.bos.lang;

public enum Lang {
    zh_CN
}
