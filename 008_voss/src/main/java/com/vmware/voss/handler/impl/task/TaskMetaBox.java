/*
 * Stores objects in a task's metadata map under fixed short keys and reads them back, so a Task
 * can carry an AuthContext token, a storage credential, capture and restore requests and a
 * TenantUser principal. Each setter serializes its argument to JSON and Base64-encodes the result,
 * and the matching getter reverses this for the same key and class. Getters expect their key to
 * have been written by the paired setter.
 */
package com.vmware.voss.handler.impl.task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.base.Strings;
import com.vmware.voss.factory.ObjectMapperFactory;
import com.vmware.voss.model.AuthContext;
import com.vmware.voss.model.Task;
import com.vmware.voss.model.TenantUser;
import com.vmware.voss.model.VAppCaptureRequest;
import com.vmware.voss.model.VAppRestoreRequest;
import com.vmware.voss.model.internal.StorageUserCredential;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class TaskMetaBox {
    /**
     * These key strings are what ends up in the metadata map, so renaming one leaves values stored
     * under the old name unreachable by the getters.
     */
    public final static String VCD_TK = "VCD_TK";

    public final static String STG_TK = "STG_TK";

    public final static String CAP_RQ = "CAP_RQ";

    public final static String RST_RQ = "RST_RQ";

    public final static String OSE_PC = "OSE_PC";

    private TaskMetaBox() {
    }

    public static void setVcdToken(Task task, AuthContext token) throws IOException {
        task.getMetadata().put(VCD_TK, serialize(token));
    }

    public static void setStorageToken(Task task, StorageUserCredential token) throws IOException {
        task.getMetadata().put(STG_TK, serialize(token));
    }

    public static void setCaptureRequest(Task task, VAppCaptureRequest request) throws IOException {
        task.getMetadata().put(CAP_RQ, serialize(request));
    }

    public static void setRestoreRequest(Task task, VAppRestoreRequest request) throws IOException {
        task.getMetadata().put(RST_RQ, serialize(request));
    }

    public static void setPrincipal(Task task, TenantUser principal) throws IOException {
        task.getMetadata().put(OSE_PC, serialize(principal));
    }

    public static AuthContext getVcdToken(Task task) throws IOException {
        // An absent key yields null, which deserialize turns into a null result.
        return deserialize(task.getMetadata().get(VCD_TK), AuthContext.class);
    }

    public static StorageUserCredential getStorageToken(Task task) throws IOException {
        return deserialize(task.getMetadata().get(STG_TK), StorageUserCredential.class);
    }

    public static VAppCaptureRequest getCaptureRequest(Task task) throws IOException {
        return deserialize(task.getMetadata().get(CAP_RQ), VAppCaptureRequest.class);
    }

    public static VAppRestoreRequest getRestoreRequest(Task task) throws IOException {
        return deserialize(task.getMetadata().get(RST_RQ), VAppRestoreRequest.class);
    }

    public static TenantUser getPrincipal(Task task) throws IOException {
        return deserialize(task.getMetadata().get(OSE_PC), TenantUser.class);
    }

    /**
     * Jackson writes the object as JSON, its UTF-8 bytes are Base64-encoded, and the ASCII result
     * becomes a String; an object that serializes as {} is stored as e30=.
     */
    private static String serialize(Object obj) throws JsonProcessingException {


        return new String(Base64.getEncoder().encode(ObjectMapperFactory.INSTANCE.getMapper()
                .writeValueAsString(obj).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);


    }

    /**
     * A null or empty value returns null without touching Jackson. Otherwise the string is
     * Base64-decoded, read as UTF-8 JSON and mapped to clazz, and malformed Base64 raises
     * IllegalArgumentException from the decoder rather than IOException.
     */
    private static <T> T deserialize(final String data, final Class<T> clazz) throws IOException {
        return Strings.isNullOrEmpty(data) ? null
                : ObjectMapperFactory.INSTANCE.getMapper()
                .readValue(new String(Base64.getDecoder()
                        .decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8), clazz);
        }

}
