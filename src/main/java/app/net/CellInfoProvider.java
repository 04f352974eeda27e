package app.net;

/** Product label of a request, "name/version". */
public class CellInfoProvider {

    private final String name;
    private final String version;

    public CellInfoProvider(String name, String version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public String toString() {
        return name + "/" + version;
    }
}
