// Stand-in for the platform's StandardF7FormPlugin: a plug-in of an F7 list picker.
package kd.bos.form.plugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public class StandardF7FormPlugin extends AbstractListPlugin {
}
