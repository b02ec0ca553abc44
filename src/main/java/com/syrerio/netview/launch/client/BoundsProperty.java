/*
 * Converts a Rectangle to and from a property value of four space-separated integers, x y width
 * height; for example, "10 20 300 200" gives Rectangle(10, 20, 300, 200).
 */
package com.syrerio.netview.launch.client;

import java.awt.Rectangle;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

class BoundsProperty
{
    public static Rectangle getBoundsFromPropertyValue(String sBounds)
    {
        // Stays null when a token is not an integer. Fewer than four tokens make nextToken throw
        // NoSuchElementException instead, and tokens after the fourth are ignored.
        Rectangle bounds = null;
        
        StringTokenizer st = new StringTokenizer(sBounds, " ");
        
        try
        {
            int x = Integer.parseInt(st.nextToken());
            int y = Integer.parseInt(st.nextToken());
            int w = Integer.parseInt(st.nextToken());
            int h = Integer.parseInt(st.nextToken());
            
            bounds = new Rectangle(x, y, w, h);
        }
        catch (NumberFormatException e)
        {
            LOG.error("getBoundsFromPropertyValue", e);
        }
        
        return bounds;
    }
    
    public static String getBoundsAsPropertyValue(Rectangle bounds)
    {
        return new StringBuffer().append(bounds.x).append(" ").append(bounds.y).append(" ").append(bounds.width).append(" ").append(bounds.height).toString();
    }
    
    static final Category LOG = Category.getInstance(BoundsProperty.class.getName());
}
