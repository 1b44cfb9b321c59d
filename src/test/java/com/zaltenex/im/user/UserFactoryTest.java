/*
 * Checks that UserFactory builds a User from JSON bytes only when all five keys are present, that
 * list parsing keeps the good entries and drops the bad ones, and that RoleType and the other
 * enums turn known codes into constants and unknown codes into null.
 */
package com.zaltenex.im.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zaltenex.im.ServiceState;
import com.zaltenex.im.content.ContentStatus;
import com.zaltenex.im.content.ContentType;
import com.zaltenex.im.message.MessageStatus;
import com.zaltenex.im.message.MessageType;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserFactoryTest {

    private static final String ANN = "{\"uid\":10,\"nickname\":\"Ann\",\"avatar\":\"a.png\",\"roleType\":200,\"platform\":2}";

    @Test
    public void createUserReadsFiveKeysAndRejectsMissingOnes() {
        User user = UserFactory.createUser(ANN.getBytes());
        assertEquals(10, user.getUid());
        assertEquals("Ann", user.getName());
        assertEquals("a.png", user.getAvatar());
        assertEquals(RoleType.MANAGER, user.getRole());
        assertEquals(2, user.getPlatform());
        // The same profile without platform gives null, so platform is as required as the other
        // four keys.
        assertNull(UserFactory.createUser("{\"uid\":10,\"nickname\":\"Ann\",\"avatar\":\"a.png\",\"roleType\":200}".getBytes()));
        assertNull(UserFactory.createUser(null));
    }

    @Test
    public void createUsersSkipsBadEntries() {
        // The second entry has only a uid, so only that entry is dropped and the list still holds
        // Ann.
        List<User> users = UserFactory.createUsers(("[" + ANN + ",{\"uid\":11}]").getBytes());
        assertEquals(1, users.size());
        assertEquals(10, users.get(0).getUid());
        assertTrue(UserFactory.createUsers(null).isEmpty());
        // Input that is not JSON gives an empty list rather than null or an exception.
        assertTrue(UserFactory.createUsers("oops".getBytes()).isEmpty());
    }

    @Test
    public void roleHelpersClassifyByRoleNotByCode() {
        assertTrue(RoleType.isStudent(RoleType.from(0)));
        assertTrue(RoleType.isTeacher(RoleType.from(175)));
        assertTrue(RoleType.isManager(RoleType.from(80)));
        // 81 does not count as a teacher, although it lies between the manager code 80 and the
        // teacher code 175.
        assertFalse(RoleType.isTeacher(RoleType.from(81)));
        assertFalse(RoleType.isManager(RoleType.STUDENT3));
        RoleType unknown = RoleType.from(99);
        assertNull(unknown);
        // Each helper takes the null from an unmapped code and answers false.
        assertFalse(RoleType.isStudent(unknown) || RoleType.isTeacher(unknown) || RoleType.isManager(unknown));
    }

    @Test
    public void everyEnumMapsItsCodesAndNullOtherwise() {
        assertEquals(ServiceState.SUCCESS, ServiceState.from(2));
        assertEquals(MessageType.ROOM, MessageType.from(12));
        assertEquals(MessageStatus.SEND_FAIL, MessageStatus.from(1));
        assertEquals(ContentStatus.LOADING, ContentStatus.from(0));
        assertEquals(ContentType.Sticker, ContentType.from(3));
        assertEquals(UserState.OFFLINE, UserState.from(4));
        // Each enum has gaps in its codes, and from gives null for them rather than throwing.
        assertNull(ServiceState.from(3));
        assertNull(MessageType.from(5));
        assertNull(UserState.from(0));
    }
}
