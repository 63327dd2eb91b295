/*
 * Serializable tag payload: a title, a total, and one group holding a name and a list of items,
 * each with a url, name and picture url. Fields are public, and the items list stays null until
 * assigned.
 */
package cn.qualelor.cartoon.api2;

import java.io.Serializable;
import java.util.List;

public class TagResponse implements Serializable {

    public String title;
    /**
     * TagGroup2 and TagItem are non-static inner classes. Each instance therefore keeps a hidden
     * reference to its enclosing object, and Java serialization writes that enclosing object along
     * with it.
     */
    public class TagGroup2 implements Serializable{

        public class TagItem implements Serializable{

            public String url;
            public String name;
            public String picUrl;

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getPicUrl() {
                return picUrl;
            }

            public void setPicUrl(String picUrl) {
                this.picUrl = picUrl;
            }
        }

        public String groupName;
        public List<TagItem> items;
    }

    public int total;
    public TagGroup2 group;
}
