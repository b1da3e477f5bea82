package com.welvitro.ccollab.datamodel.client;

public interface IReviewMovingOn {
    Phase getPhase();
}
