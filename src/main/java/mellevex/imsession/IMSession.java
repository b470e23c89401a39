package mellevex.imsession;

import java.util.Properties;

/**
 * The logged-in user's session. The login code fills the user's properties (USER, UGRP, URGI,
 * ...).
 */
public class IMSession
{
    Properties m_userProps;

    public IMSession(Properties userProps)
    {
        m_userProps = userProps;
    }

    public String getUserProp(String name)
    {
        return m_userProps.getProperty(name);
    }
}
