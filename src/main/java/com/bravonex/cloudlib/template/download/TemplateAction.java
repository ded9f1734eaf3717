/*
 * Pairs an action code with a template; TemplateHandler.handleRecord reads the code and hands the
 * whole action to its DownloadManager. Equality and hashing use both fields, so actions compare by
 * value.
 */
package com.bravonex.cloudlib.template.download;

import com.bravonex.cloudlib.template.TemplateInfo;

public class TemplateAction {
    public int code;
    public TemplateInfo template;

    public static TemplateAction create(int code, TemplateInfo template) {
        TemplateAction action = new TemplateAction();
        action.code = code;
        action.template = template;
        return action;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TemplateAction that = (TemplateAction) o;

        if (code != that.code) return false;
        return template != null ? template.equals(that.template) : that.template == null;

    }

    @Override
    public int hashCode() {
        // Example: code 177 with a null template hashes to 31 * 177 + 0 = 5487.
        int result = code;
        result = 31 * result + (template != null ? template.hashCode() : 0);
        return result;
    }
}
