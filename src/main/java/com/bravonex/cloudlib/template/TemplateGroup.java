/*
 * Holds a template group's id, name and position with its template list. The list is kept by
 * reference, not copied, so the caller's later edits show here, and setTemplates swaps it whole.
 */
package com.bravonex.cloudlib.template;

import java.util.List;

public class TemplateGroup
{
	private int groupId;
	private String groupName;
	private int position;
	private List<TemplateInfo> templates;

	public TemplateGroup(int groupId, String groupName, int position, List<TemplateInfo> templates)
	{
		this.groupId = groupId;
		this.groupName = groupName;
		this.position = position;
		this.templates = templates;
	}

	public int getGroupId()
	{
		return groupId;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public List<TemplateInfo> getTemplates()
	{
		return templates;
	}

	public void setTemplates(List<TemplateInfo> templates)
	{
		this.templates = templates;
	}
}
