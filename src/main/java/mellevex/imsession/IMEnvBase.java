package mellevex.imsession;

/**
 * The installation's settings, read from the process environment.
 */
public class IMEnvBase
{
    public static String getEnv(String name)
    {
        return System.getenv(name);
    }
}
