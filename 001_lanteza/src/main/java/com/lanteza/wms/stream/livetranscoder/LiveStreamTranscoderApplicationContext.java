/*
 * Holds one application instance's transcoder settings as plain mutable fields: the template name
 * and the folders for templates and profiles. Nothing here checks or resolves the paths.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * An application instance's transcoder settings: template name and the template and profile folders.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	/**
	 * Null until its setter is called, like the two folder fields, so readers must allow for a
	 * value that was never set.
	 */
	private String templateName = null;
	private String templateDir = null;
	private String profileDir = null;

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
