package app.map;

/**
 * The MapUtils that getInstance() creates when the device has map services.
 */
public class MapUtilsImpl extends MapUtils {
    @Override
    public boolean isAvailable(final Object[] param) {
        return true;
    }
}
