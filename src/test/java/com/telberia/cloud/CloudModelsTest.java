/*
 * Checks conversions of the cloud model objects. This covers parsing a license from a sign-in
 * reply and its JSON round trip, creator project JSON with its key order and date handling, the
 * studio sign-in password digest in hex, and the mapping from HTTP status codes to cloud errors.
 */
package com.telberia.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.telberia.cloud.helper.CloudError;
import com.telberia.cloud.model.License;
import com.telberia.cloud.model.StudioSignInRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudModelsTest {

    @Test
    public void licenseReadsTheSignInReplyAndRoundTrips() {
        License license = License.fromString("{\"accessToken\":{\"id\":\"t1\"},\"user\":{\"license\":"
                + "{\"boardIds\":[\"b1\",\"b2\"],\"endValidity\":\"2030-01-02T03:04:05.000Z\"}}}");
        assertEquals("t1", license.getLoginToken());
        assertEquals(Arrays.asList("b1", "b2"), license.getBoardIds());

        // Round-trips through toJson and fromJson, comparing expiration and board ids but not the
        // token.
        License copy = License.fromJson(license.toJson());
        assertEquals(license.getExpiration(), copy.getExpiration());
        assertEquals(license.getBoardIds(), copy.getBoardIds());
        // A reply lacking the expected fields yields null rather than a license.
        assertNull(License.fromString("{}"));
    }

    @Test
    public void creatorProjectsKeepTheirKeys() throws Exception {
        ArrayList<CreatorProject> projects = CreatorProjectUtil.fromJsonToArrayList("[{\"id\":\"p1\",\"name\":\"Wave\","
                + "\"modifiedAt\":\"2024-05-06T07:08:09.010Z\",\"triggerIndex\":2,\"imageUrl\":\"u\",\"index\":3}]");
        CreatorProject project = projects.get(0);
        // Serialization writes the keys in a fixed order and adds loop true, which the input did
        // not contain.
        assertEquals("{\"id\":\"p1\",\"name\":\"Wave\",\"triggerIndex\":2,\"modifiedAt\":\"2024-05-06T07:08:09.010Z\","
                + "\"imageUrl\":\"u\",\"loop\":true,\"index\":3}", CreatorProjectUtil.toJsonArray(projects).get(0).toString());

        CreatorProject stored = CreatorProject.toObject(project.toJson());
        // The date string survives a store and reload unchanged, milliseconds included.
        assertEquals("2024-05-06T07:08:09.010Z", stored.getLastModifiedDateAsString());
        assertEquals(project.getId() + project.getName() + project.getIndex() + project.getTriggerIndex() + project.getImageUrl(),
                stored.getId() + stored.getName() + stored.getIndex() + stored.getTriggerIndex() + stored.getImageUrl());
    }

    @Test
    public void aProjectWithAnUnreadableDateSerializesWithoutCrashing() throws Exception {
        ArrayList<CreatorProject> projects = CreatorProjectUtil.fromJsonToArrayList(
                "[{\"id\":\"p1\",\"name\":\"Wave\",\"modifiedAt\":\"yesterday\"}]");
        // A date that cannot be parsed is left out of the output rather than causing a throw.
        assertFalse(CreatorProjectUtil.toJsonArray(projects).getJSONObject(0).has("modifiedAt"));
        assertEquals("p1", CreatorProject.toObject(projects.get(0).toJson()).getId());
    }

    @Test
    public void studioSignInHashesThePassword() {
        // The password field holds a 32-digit lowercase hex digest of the password, not the
        // password itself.
        assertEquals("{\"email\":\"a@b.c\",\"realm\":\"studio\",\"password\":\"5eb65d433a752f20d1da4eb86c784c8a\"}",
                new StudioSignInRequest("a@b.c", "secret", "studio").toJson());
    }

    @Test
    public void studioSignInKeepsTheLeadingZeroOfTheHash() {
        // This digest begins with 0, so the hex conversion must keep leading zeros to reach 32
        // digits.
        assertEquals("0d7494bec6b2c12e0cebf562d4cc656e", new StudioSignInRequest("a@b.c", "letmein", "studio").getPassword());
    }

    @Test
    public void httpCodesMapToCloudErrors() {
        assertEquals(com.telberia.cloud.model.error.CloudError.BAD_REQUEST, CloudError.fromCode(400).getError());
        assertEquals("not_logged_in", CloudError.fromCode(403).getMessage());
        assertEquals(com.telberia.cloud.model.error.CloudError.NOT_FOUND, CloudError.fromCode(404).getError());
        // For 500 the message is just the code as text.
        assertEquals("500", CloudError.fromCode(500).getMessage());
    }
}
