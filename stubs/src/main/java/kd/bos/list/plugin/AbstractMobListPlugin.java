// Stand-in for the platform's AbstractMobListPlugin: a mobile list plug-in (rows pass through packageData).
package kd.bos.list.plugin;

public class AbstractMobListPlugin extends AbstractListPlugin {
}
