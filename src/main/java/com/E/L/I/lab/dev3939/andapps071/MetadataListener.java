/*
 * Passes a metadata task's Shoutcast result for one item on to the owner's track info display. On
 * error, it keeps the response body only for status codes -3 and -1.
 */
package com.E.L.I.lab.dev3939.andapps071;

final class MetadataListener implements MetadataTask.Listener
{
	final Audio234057 owner;

	final AudioItem item;
	
	MetadataListener(
			Audio234057 owner,
			AudioItem item)
	{
		this.owner = owner;

		this.item = item;
	}
		
	@Override
	public final void onResult(
			ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(
			String responseBody,
			int statusCode)
	{
		if ((statusCode == -3)
			|| (statusCode == -1))
		{
			owner.lastBadHtml = responseBody;
		}
	}
	
};
