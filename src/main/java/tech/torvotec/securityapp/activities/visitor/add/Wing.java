package tech.torvotec.securityapp.activities.visitor.add;

/**
 * One wing of the society, named as in the Society table's wing column.
 */
public class Wing {
    /**
     * getFlatsByWing takes this name to list the wing's flats.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
