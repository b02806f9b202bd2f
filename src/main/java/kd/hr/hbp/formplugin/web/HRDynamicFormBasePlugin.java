/*
 * Declares an empty AbstractFormPlugin subclass, registered as an SDK plugin, that adds no
 * behaviour.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.annotation.SdkPlugin;

@SdkPlugin(name = "HR动态表单插件")
public class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
