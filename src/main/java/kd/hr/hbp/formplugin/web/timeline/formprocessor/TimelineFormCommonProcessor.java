/*
 * Base of the timeline form processors: reaches the form's model and view through the owning plugin
 * and reads the form entity's timeline configuration (null when the entity is not configured).
 */
package kd.hr.hbp.formplugin.web.timeline.formprocessor;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.hr.hbp.business.service.timeline.TimelineService;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.formplugin.web.timeline.TimelineTplFormEdit;

public abstract class TimelineFormCommonProcessor {

    protected TimelineTplFormEdit plugin;

    protected TimelineFormCommonProcessor(TimelineTplFormEdit plugin) {
        this.plugin = plugin;
    }

    protected IDataModel getModel() {
        return plugin.getModel();
    }

    protected IFormView getView() {
        return plugin.getView();
    }

    protected TimelineEntityConf getEntityConfig() {
        return TimelineService.getInstance().getEntityConfig(getModel().getDataEntityType().getName());
    }
}
