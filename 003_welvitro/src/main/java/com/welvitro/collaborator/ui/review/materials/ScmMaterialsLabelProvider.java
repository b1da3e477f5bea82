/*
 * Labels SCM materials nodes with the model's display name and one plugin image, the same for
 * every node, looked up through CollaboratorUI by its constant key.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.collaborator.ui.Constants;
import com.welvitro.jface.LabelProvider2;

import org.eclipse.swt.graphics.Image;

class ScmMaterialsLabelProvider extends LabelProvider2<IScmMaterials> {

	@Override
	public String getText(IScmMaterials materials) {
		return materials.getDisplayName();
	}

	@Override
	public Image getImage(IScmMaterials materials) {
		return CollaboratorUI.getImage(Constants.IMG_SCM_MATERIALS);
	}
}
