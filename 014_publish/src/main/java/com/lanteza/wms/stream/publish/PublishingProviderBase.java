/*
 * Keeps the sendOnMetadata flag. It starts true and changes only through setSendOnMetadata.
 */
package com.lanteza.wms.stream.publish;

/**
 * What the publishing providers share: whether they send the source's metadata on.
 */
public abstract class PublishingProviderBase
{
	protected boolean sendOnMetadata = true;

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
}
