/*
 * Labels each role in a viewer with the role's name.
 */
package com.welvitro.collaborator.ui.review;

import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.jface.ILabelProvider2;
import com.welvitro.jface.LabelProvider2;

public class RoleLabelProvider extends LabelProvider2<IRole> implements ILabelProvider2<IRole> {
	@Override
	public String getText(IRole element) {
		return element.getName();
	}
}
