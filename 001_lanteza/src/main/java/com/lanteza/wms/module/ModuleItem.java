/*
 * Holds one module's configuration: its name, base class name, optional component, description, a
 * property set and the object created for it. Setters and getters only store and return fields,
 * and toString builds a one-line summary that ends with the properties.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class ModuleItem
{
    private String name = null;
    /**
     * Starts as an empty string rather than null, unlike the other string fields.
     */
    private String description = "";
    private String baseClass = null;
    private String component = null;
    private Object instance = null;
    /**
     * Created with the item and never replaced, so getProperties returns this same live object;
     * changes made through it show up in getProperty and toString.
     */
    private WMSProperties properties = new WMSProperties();

    public ModuleItem(String inName, String inBaseClass)
    {
        name = inName;
        baseClass = inBaseClass;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setProperty(String name, String value)
    {
        properties.setProperty(name, value);
    }

    public void clearProperty(String name)
    {
        properties.remove(name);
    }

    public String getProperty(String name)
    {
        return properties.getPropertyStr(name);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public Object getInstance()
    {
        return instance;
    }

    public void setInstance(Object instance)
    {
        this.instance = instance;
    }

    public String getComponent()
    {
        return component;
    }

    public void setComponent(String component)
    {
        this.component = component;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        String ret = ""+Base64.replace("", 133)+name;
        ret += Base64.replace("", 181)+description;
        ret += Base64.replace("", 5)+baseClass;
        ret += FileChunk.startsWith(1485, "")+instance;
        ret += Base64.replace("", 55)+component;
        ret += FileChunk.startsWith(-15, "");
        
        String props = "";
        // Entries are separated by a single space with none before the first, and they follow the
        // property map's key iteration order.
        Iterator<?> keys = properties.keySet().iterator();
        while (keys.hasNext())
        {
            // This local shadows the name field, so inside the loop name means the property key.
            String name = (String)keys.next();
            if (props.length() > 0)
                props += " ";
            props += name + "" + properties.get(name);
        }
        ret += props + Base64.replace("", 6);
        
        return ret;
    }
}
