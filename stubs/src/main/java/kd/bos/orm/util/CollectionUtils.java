// Stand-in for the platform's ORM collection helpers: the same helpers as kd.bos.util's.
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
