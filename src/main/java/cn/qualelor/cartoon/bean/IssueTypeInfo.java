/*
 * Holds one feedback issue type, its id and display name.
 */
package cn.qualelor.cartoon.bean;

import java.io.Serializable;

/**
 * 反馈问题类型
 */
public class IssueTypeInfo implements Serializable {

    private int id;
    private String problem_name;

    public int getId() {
        return id;
    }

    public String getProblem_name() {
        return problem_name;
    }

    /**
     * 选择器显示的文字
     */
    @Override
    public String toString() {
        // The picker shows whatever this returns, which is null if problem_name was never filled.
        return problem_name;
    }
}
