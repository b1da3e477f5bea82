/*
 * Builds the context actions for SCM materials: one radio action per consolidation method, all
 * bound to the first selected materials. Each action starts checked when MaterialsWidget reports
 * that method as the one in use for those materials in the viewer. Running a checked action
 * records the new method in MaterialsWidget and hands it to the shared refresh job, which sets it
 * and refreshes the review.
 */
package com.welvitro.collaborator.ui.review.materials;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.IScmMaterials;
import com.welvitro.ccollab.datamodel.client.ScmConsolidationMethod;
import com.welvitro.collaborator.jobs.ReviewRefreshJob;
import com.welvitro.jface.IActionProvider;
import com.welvitro.jface.TreeViewer2;
import com.welvitro.util.SmartBearUtils;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.AbstractTreeViewer;

class ScmMaterialsActionProvider implements IActionProvider<IScmMaterials> {

	private final ReviewRefreshJob refreshJob;
	private final TreeViewer2<?, ?> viewer;

	public ScmMaterialsActionProvider(TreeViewer2<?, ?> viewer, ReviewRefreshJob refreshJob) {
		this.viewer = viewer;
		this.refreshJob = refreshJob;
	}

	@Override
	public List<? extends IAction> getActions(List<IScmMaterials> elements) {
		IScmMaterials scmMaterials = SmartBearUtils.getFirstObject(elements);
		// Capacity matches the enum size, since the loop makes exactly one action per method.
		List<ToggleScmConsolidationMethodAction> actions = Lists.newArrayListWithCapacity(ScmConsolidationMethod.values().length);
		for (ScmConsolidationMethod consolidationMethod : ScmConsolidationMethod.values()) {
			actions.add(new ToggleScmConsolidationMethodAction(consolidationMethod, viewer.getInner(), scmMaterials));
		}
		return actions;
	}

	private class ToggleScmConsolidationMethodAction extends Action {

		private final ScmConsolidationMethod consolidationMethod;
		private final AbstractTreeViewer viewer;
		private final IScmMaterials scmMaterials;

		public ToggleScmConsolidationMethodAction(ScmConsolidationMethod consolidationMethod,
				AbstractTreeViewer viewer, IScmMaterials scmMaterials) {
			super(consolidationMethod.getDescription(), Action.AS_RADIO_BUTTON);
			this.consolidationMethod = consolidationMethod;
			this.viewer = viewer;
			this.scmMaterials = scmMaterials;
			setChecked(MaterialsWidget.getConsolidationMethod(viewer, scmMaterials) == consolidationMethod);
		}

		@Override
		public void run() {
			// Selecting a radio item also runs the action being unchecked, so only the newly
			// checked one acts. The second test skips the refresh when the chosen method is
			// already current.
			if (isChecked()) {
				if (MaterialsWidget.getConsolidationMethod(viewer, scmMaterials) != consolidationMethod) {
					MaterialsWidget.setConsolidationMethod(viewer, scmMaterials, consolidationMethod);
					refreshJob.setConsolidationMethodAndRefresh(scmMaterials, consolidationMethod);
				}
			}
		}
	}
}
