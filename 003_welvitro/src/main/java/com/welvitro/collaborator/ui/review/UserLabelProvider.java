/*
 * Labels each user in a viewer with the user's display name.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.jface.LabelProvider2;

public class UserLabelProvider extends LabelProvider2<IUser> {

	@Override
	public String getText(IUser user) {
		return user.getDisplayName();
	}
}
