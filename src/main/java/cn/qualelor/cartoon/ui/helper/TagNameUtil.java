/*
 * Shortens tag names for display. Every method returns a new list in input order, with exactly one
 * string for each input element.
 */
package cn.qualelor.cartoon.ui.helper;

import cn.qualelor.cartoon.bean.TagInfo;
import cn.qualelor.cartoon.common.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TagNameUtil
{
    /**
     * Each name is passed through StringUtils.clean first. It is cut to 6 characters plus "..."
     * only when longer than 6, so "abcdefgh" becomes "abcdef..." and a 6-character name stays as
     * it is.
     */
    public static List<String> getTagNames(List<TagInfo> tags){
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++)
        {

            String  s = StringUtils.clean(tags.get(i).getTag_name());
            if (s.length() > 6)
                {
                    s= s.substring(0 , 6)+"...";
                }
             names.add(s);

        }
        return names;
    }

    /**
     * A name longer than maxLength keeps maxLength-1 characters before the "...". For example,
     * maxLength 5 turns "abcdefg" into "abcd...". A maxLength of 0 or 1 keeps only the first
     * character. A negative maxLength makes substring throw, which is caught, and that tag becomes
     * "".
     */
    public static List<String> getTruncatedTagNames(List<TagInfo> tags , int maxLength){
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++)
        {

            String  s = StringUtils.clean(tags.get(i).getTag_name());

            try
            {
                if (s.length() > maxLength)
                {
                    if (maxLength == 1 || maxLength == 0)
                    {
                        s = s.substring(0, 1);

                    } else
                    {
                        s = s.substring(0, maxLength-1) + "...";
                    }
                }
            }catch (StringIndexOutOfBoundsException e){
                e.printStackTrace();
                s = "";
            }
            names.add(s);
        }
        return names;
    }


    /**
     * Names are not cleaned here. A name longer than 4 becomes its first 3 characters plus "...",
     * so "abcde" becomes "abc..." while "abcd" is kept.
     */
    public static List<String> getShortTagNames(List<TagInfo> tags){
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tags.size(); i++)
        {
            String  s = tags.get(i).getTag_name();

            if (s.length() > 4)
                {
                    s= s.substring(0 , 3)+"...";
                }
             names.add(s);

        }
        return names;
    }

    /**
     * This applies the same 6-character rule as getTagNames, but to plain strings with no
     * cleaning.
     */
    public static List<String> truncateStrings(List<String> tags){

        List<String> names = new ArrayList<>();

        for (int i = 0; i < tags.size(); i++)
        {

            String s = (tags.get(i).length() > 6) ? tags.get(i).substring(0 , 6)+"..." : tags.get(i);
            names.add(s);
        }
        return names;

    }
    /**
     * This applies the same rule as getShortTagNames: strings longer than 4 become 3 characters
     * plus "...".
     */
    public static List<String> truncateShortStrings(List<String> tags){

        List<String> names = new ArrayList<>();

        for (int i = 0; i < tags.size(); i++)
        {

            String s = (tags.get(i).length() > 4) ? tags.get(i).substring(0 , 3)+"..." : tags.get(i);
            names.add(s);
        }
        return names;

    }
}
