package tech.torvotec.securityapp.activities.visitor.add;

/**
 * One flat of the society as stored in the Society table; selected marks it as ticked in the flat
 * selection dialog.
 */
public class Flat {
    /**
     * Together with flatNumber this identifies a flat. FlatSelectionDialog matches on these two,
     * since Flat has no equals.
     */
    private String block;
    private String flatNumber;
    private String ownerName;
    private String ownerMobileNo;
    /**
     * Only marks the tick; matching never reads it.
     */
    private boolean selected;

    public String getBlock() {
        return block;
    }

    public void setBlock(String block) {
        this.block = block;
    }

    public String getFlatNumber() {
        return flatNumber;
    }

    public void setFlatNumber(String flatNumber) {
        this.flatNumber = flatNumber;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setOwnerMobileNo(String ownerMobileNo) {
        this.ownerMobileNo = ownerMobileNo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
