/*
 * Tree node pairing a display name with a review file. Equality and hashing use only the wrapped
 * file, so two nodes for the same file with different names count as the same element in the
 * viewer.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IReviewSummaryFile;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class ReviewSummaryFile
{
	private final String name;
	private final IReviewSummaryFile file;

	public ReviewSummaryFile(String name, IReviewSummaryFile file)
	{
		this.name = name;
		this.file = file;
	}

	public String getName()
	{
		return name;
	}

	public IReviewSummaryFile getFile()
	{
		return file;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof ReviewSummaryFile && ((ReviewSummaryFile) obj).file.equals(file);
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(file).toHashCode();
	}
}
