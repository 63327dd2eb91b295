/*
 * Models a page of post comments: end plus a list of SquareCommentInfo entries, each carrying its
 * nested SquareCommentReply list. SquareCommentInfo also holds view state for folding those
 * replies: showSize starts at FOLD_SIZE and setMore toggles it between that and the full reply
 * count, while getMoreText reads the same size and isShowMore compares the reply count with
 * FOLD_SIZE. The int flags is_praise, is_author and is_active are turned into booleans by testing
 * for exactly 1.
 */
package cn.qualelor.cartoon.bean;

import cn.qualelor.cartoon.qcbean.MIneLevel;
import cn.qualelor.cartoon.util2.LevelUtils;
import java.io.Serializable;
import java.util.List;

/**
 * 帖子评论列表 {end, data:[评论]}
 */
public class SquareComment implements Serializable {

    public int end;
    public List<SquareCommentInfo> data;

    public static class SquareCommentInfo implements Serializable {

        /** 折叠时显示的回复条数 */
        private static final int FOLD_SIZE = 3;

        public int id;
        public int userid;
        public String username;
        public String head;
        public String content;
        public long creat_at;
        public int support;
        public int is_praise;
        public int reply_count;
        public int floor_id;
        public int work_id;
        public int bookid;
        public int thid;
        public int user_type;
        public int master_type;
        public int reply_id;
        public int reply_main_id;
        public int target_userid;
        public String target_username;
        public String comment_pic_head;
        public List<WorkPic> comment_pic;
        public List<SquareCommentReply> comment_reply;
        public MIneLevel user_lv_title;
        public ZpFansMedalBead cur_medal_data;
        public boolean isHelightShow;
        private String user_auth_url;
        private int is_author;
        private int is_active;
        /**
         * Both are transient, so Java serialization leaves them out; they serve only as display
         * state on this instance.
         */
        private transient int showSize = FOLD_SIZE;
        private transient int status;

        public String getUser_auth_url() {
            return user_auth_url;
        }

        public MIneLevel getUser_lv_title() {
            return user_lv_title;
        }

        public ZpFansMedalBead getCur_medal_data() {
            return cur_medal_data;
        }

        /**
         * Only exactly 1 counts, so 0, 2 or any other value reads as false.
         */
        public boolean isAuthor() {
            return is_author == 1;
        }

        public boolean isActivte() {
            return is_active == 1;
        }

        public String getFloor() {
            // Appends the floor character to the number, e.g. floor_id 12 gives "12楼".
            return floor_id + "楼";
        }

        public int getVIP(int level) {
            // Uses the level passed in, not any field of this comment, and returns whatever
            // LevelUtils.getLevelIcon gives for it.
            return LevelUtils.getLevelIcon(level);
        }

        public boolean isPraise() {
            return is_praise == 1;
        }

        public boolean getIsPraise() {
            return is_praise == 1;
        }

        /** 点赞操作类型 1 为点赞 */
        public boolean getIsPraise(int type) {
            // Ignores this comment's state and only tests the argument: 1 gives true, any other
            // value false.
            return type == 1;
        }

        public void setIs_praise(boolean praise) {
            // Writes 1 or 0, so isPraise and getIsPraise read back the same boolean afterwards.
            is_praise = praise ? 1 : 0;
        }

        public int getShowSize() {
            return showSize;
        }

        public boolean isShowMore() {
            // True only when there are more replies than the folded count, e.g. 4 replies gives
            // true, 3 gives false, and a null list gives false.
            return comment_reply != null && comment_reply.size() > FOLD_SIZE;
        }

        public String getMoreText() {
            // Expanded means showSize above FOLD_SIZE; with 5 replies still folded this returns
            // "查看全部5条回复", and a null list counts as 0.
            if (showSize > FOLD_SIZE) {
                return "收起回复";
            }
            return "查看全部" + (comment_reply == null ? 0 : comment_reply.size()) + "条回复";
        }

        /** 展开或收起回复；展开后 getStatus() 为 1 */
        public void setMore() {
            // Toggle trace with 7 replies: showSize 3 is not above 3, so it becomes 7; the next
            // call sees 7 above 3 and resets it to 3. With 2 replies, expanding sets showSize to
            // 2, which getMoreText still treats as folded. A null list leaves showSize unchanged.
            if (showSize > FOLD_SIZE) {
                showSize = FOLD_SIZE;
            } else if (comment_reply != null) {
                showSize = comment_reply.size();
            }
            // Set on every call, collapse included, and nothing in this class resets it to 0.
            status = 1;
        }

        public int getStatus() {
            return status;
        }
    }

    public static class SquareCommentReply implements Serializable {

        public int userid;
        public String username;
        public String head;
        public String content;
        public long creat_at;
        public int reply_id;
        public int reply_main_id;
        public String target_username;
        public int user_auth_id;
        private int is_author;
        private int is_active;

        public boolean isAuthor() {
            return is_author == 1;
        }

        public boolean isActivte() {
            return is_active == 1;
        }
    }
}
