package com.welvitro.collaborator.json.interfaces.review.materials;

/**
 * One changelist to add to a review's materials, as the wire format's Changelist object: its
 * SCM, its commit information and its files with their versions (see
 * com.welvitro.ccollab.datamodel.Scm, which builds it).
 */
public interface ChangelistDescriptor {
}
