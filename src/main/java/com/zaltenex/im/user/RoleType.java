/*
 * User role codes with a reverse lookup and three checks that split all sixteen constants into
 * students, teachers and managers, each constant in exactly one group. The codes are not ordered
 * by group: MANAGER2 and MANAGER3 (80, 81) sit below every teacher code and STUDENT4 is 0. Roles
 * must therefore be grouped through these methods, not by numeric ranges.
 */
package com.zaltenex.im.user;

import java.util.HashMap;
import java.util.Map;

public enum RoleType {
    STUDENT(1), // 普通学员
    STUDENT1(20), // 微信1班学员
    STUDENT2(25), // ruby1班学员
    STUDENT3(50), // ruby2班学员

    STUDENT4(0),

    TEACHER1(102), // 班主任
    TEACHER3(105), // 助教
    TEACHER(150), // 老师
    TEACHER4(175), // 小助手

    MANAGER(200), // 管理员
    MANAGER1(300),
    MANAGER2(80),// 培优管理员
    MANAGER3(81),//培优助教
    MANAGER4(103), //学习监督
    MANAGER5(104), //随堂监督
    MANAGER6(255),// Owner
    ;

    public final int value;

    private RoleType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    private static final Map<Integer, RoleType> map = new HashMap<Integer, RoleType>();
    static
    {
        for (RoleType role : RoleType.values())
        {
            map.put(role.value, role);
        }
    }

    /**
     * Unlisted codes such as 2 or 101 return null, and all three checks return false for null.
     */
    public static RoleType from(int value)
    {
        return map.get(value);
    }

    // for roles
    public static boolean isStudent(RoleType role) {
        // Each check compares identity against a fixed list, so a newly added constant belongs to
        // no group until it is listed in one of these methods.
        if (role == STUDENT || role == STUDENT1 || role == STUDENT2 || role == STUDENT3
                || role == STUDENT4) {
            return true;
        }
        return false;
    }

    public static boolean isTeacher(RoleType role) {
        if (role == TEACHER1 || role == TEACHER3 || role == TEACHER4 || role == TEACHER) {
            return true;
        }
        return false;
    }

    public static boolean isManager(RoleType role) {
        if (role == MANAGER
                || role == MANAGER1
                || role == MANAGER2
                ||role==MANAGER3
                ||role==MANAGER4
                ||role==MANAGER5
                ||role==MANAGER6
                ) {
            return true;
        }
        return false;
    }
}
