// Stand-in for the platform's plug-in support collection helpers: the same helpers as kd.bos.util's.
package kd.bos.entity.plugin.support.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
