// Stand-in for the host platform: base of bill/base-data form plug-ins.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBasePlugIn extends AbstractFormPlugin {
}
