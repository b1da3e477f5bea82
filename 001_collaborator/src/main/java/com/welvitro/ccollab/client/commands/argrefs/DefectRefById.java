package com.welvitro.ccollab.client.commands.argrefs;

/**
 * Names a defect of a review by its id.
 */
public class DefectRefById {
    /**
     * Boxed and may be null; getDefectId treats that as no defect.
     */
    private final Integer id;

    public DefectRefById(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public String toString() {
        return "defect " + id;
    }
}
