/*
 * Wraps VK SDK requests for users, groups, friends, invites, group joining and wall posts, and
 * turns each JSON reply into plain values or entity arrays delivered to a CallbackVkResponse. The
 * singleton holds one Jackson ObjectMapper used to parse entities. getUsers and getGroups share
 * processRequestArray for arrays of entities, and the other methods parse their reply inline.
 * Every request routes SDK errors through checkHTTPError, which raises an error dialog event for
 * network failures, then forwards the error. Parse failures and failed attempts become locally
 * built VKErrors carrying CUSTOM_ERROR_CODE.
 */
package com.torromex.vksociallibrary.model.helper;

import android.support.annotation.NonNull;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.torromex.vksociallibrary.Common;
import com.torromex.vksociallibrary.controller.FragmentEvents;
import com.torromex.vksociallibrary.model.VkSocialManager;
import com.torromex.vksociallibrary.model.callback.CallbackVkResponse;
import com.torromex.vksociallibrary.model.entity.Group;
import com.torromex.vksociallibrary.model.entity.User;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.IOException;
import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VkRequestHelper {
    private static final String LOG_TAG = VkRequestHelper.class.getSimpleName();
    /**
     * Code for errors created here rather than returned by VK, so callers can tell local parse or
     * attempt failures from server errors; the errorMessage names the step that failed.
     */
    public static final int CUSTOM_ERROR_CODE = -1000;

    /**
     * Created lazily on the first getInstance call and kept for the life of the process; there is
     * no synchronisation around creation.
     */
    private static VkRequestHelper instance;
    private ObjectMapper mapper;

    private VkRequestHelper() {
        mapper = Common.createMapper();
    }

    public static VkRequestHelper getInstance() {
        if (instance == null) {
            instance = new VkRequestHelper();
        }
        return instance;
    }

    public void getCurrentUser(final CallbackVkResponse<User> response) {
        getUsers(null, new CallbackVkResponse<User[]>() {
            @Override
            public void onComplete(User[] result) {
                // users.get without user_ids answers for the authorised user, so exactly one
                // element is expected; an empty, null or longer array is reported as a custom
                // error instead.
                if (result != null && result.length == 1) {
                    response.onComplete(result[0]);
                } else {
                    VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                    vkError.errorMessage = "Fail getCurrentUser";
                    response.onError(vkError);
                }
            }

            @Override
            public void onError(VKError error) {
                response.onError(error);
            }
        });
    }

    /**
     * A null id array asks for the current user only; otherwise the ids are joined into user_ids.
     */
    public void getUsers(Long[] usersIds, CallbackVkResponse<User[]> response) {
        // Requests the three photo sizes that VkObject maps, so getUrlPhoto has all its URLs
        // filled.
        String photoFields = "photo_50, photo_100, photo_200";
        VKRequest vkRequest;
        if (usersIds == null) {
            vkRequest = VKApi.users().get(VKParameters.from("fields", photoFields));
        } else {
            vkRequest = VKApi.users().get(VKParameters.from("user_ids", arrayParamsToString(usersIds), "fields", photoFields));
        }
        processRequestArray(vkRequest, User.class, response);
    }

    /**
     * Joins non-null elements, each followed by a comma, skipping nulls. For example, {1, null, 3}
     * gives "1,3," and an empty or all-null array gives an empty string.
     */
    private <T> String arrayParamsToString(T[] arr) {
        StringBuilder params = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                params.append(arr[i].toString());
                params.append(",");
            }
        }
        return params.toString();
    }

    /**
     * groups.getById is asked for members_count in addition to the default fields.
     */
    public void getGroups(@NonNull Long[] groupsIds, CallbackVkResponse<Group[]> response) {
        VKRequest request = VKApi.groups().getById(VKParameters.from("group_ids", arrayParamsToString(groupsIds), "fields", "members_count"));
        processRequestArray(request, Group.class, response);
    }

    /**
     * Shared reply handler for requests whose "response" field is a JSON array of entity objects,
     * each parsed into classT and returned in order as a T[].
     */
    private <T> void processRequestArray(VKRequest request, final Class classT, final CallbackVkResponse<T[]> callback) {
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                try {
                    JSONArray array = response.json.getJSONArray("response");
                    // Array.newInstance builds an array whose runtime type is classT, so the cast
                    // to T[] holds and callers receive, for example, a real User[] rather than
                    // Object[].
                    T[] list = (T[]) Array.newInstance(classT, array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonElement = array.getJSONObject(i);
                        // Each element is turned back into a string so the shared ObjectMapper can
                        // map it onto classT through its Jackson annotations.
                        T entity = (T) mapper.readValue(jsonElement.toString(), classT);
                        list[i] = entity;
                    }
                    callback.onComplete(list);
                    // Returning here skips the custom error below, which is reached only when any
                    // parsing step throws.
                    return;
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                vkError.errorMessage = "Fail onComplete";
                callback.onError(vkError);
            }

            @Override
            public void onError(VKError error) {
                // Network errors raise the error dialog event before the caller is told, so the
                // caller still receives the original VKError either way.
                checkHTTPError(error);
                callback.onError(error);
            }

            // A failed attempt is reported as a custom error, separate from the SDK error passed
            // to onError.
            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                vkError.errorMessage = "Fail attemptFailed";
                callback.onError(vkError);
            }
        });
    }

    /**
     * The reply's "response" is read as an int and passed on unchanged.
     */
    public void joinInGroup(long group_id, final CallbackVkResponse<Integer> response) {
        VKRequest request = VKApi.groups().join(VKParameters.from("group_id", group_id));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse vkResponse) {
                try {
                    response.onComplete(vkResponse.json.getInt("response"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                    vkError.errorMessage = "Fail onComplete";
                    response.onError(vkError);
                }
            }

            @Override
            public void onError(VKError error) {
                checkHTTPError(error);
                response.onError(error);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                vkError.errorMessage = "Fail attemptFailed";
                response.onError(vkError);
            }
        });
    }


    /**
     * apps.getFriendsList pages through friends with count and offset; extended=1 makes VK return
     * user objects with the requested photo fields instead of bare ids.
     */
    public void getFriendsForInvite(int count_users, int offset, final CallbackVkResponse<User[]> response) {
        VKRequest request = new VKRequest("apps.getFriendsList", VKParameters.from(
                "extended", "1",
                "count", Integer.toString(count_users),
                "offset", Integer.toString(offset),
                "fields", "photo_50, photo_100, photo_200"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse vkResponse) {
                try {
                    // With extended set the reply is an object whose "items" array holds the
                    // users, unlike the plain array handled by processRequestArray, so parsing is
                    // done here with User.class directly.
                    JSONArray array = vkResponse.json.getJSONObject("response").getJSONArray("items");
                    User[] list = new User[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonElement = array.getJSONObject(i);
                        User entity = mapper.readValue(jsonElement.toString(), User.class);
                        list[i] = entity;
                    }
                    response.onComplete(list);
                    return;
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                vkError.errorMessage = "Fail onComplete";
                response.onError(vkError);
            }

            @Override
            public void onError(VKError error) {
                checkHTTPError(error);
                response.onError(error);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                vkError.errorMessage = "Fail attemptFailed";
                response.onError(vkError);
            }
        });
    }

    /**
     * Sends an app invite of type "invite" to one user; user_Id must not be null, since toString
     * is called on it.
     */
    public void inviteFriend(Long user_Id, final CallbackVkResponse<Long> response) {
        VKRequest request = new VKRequest("apps.sendRequest", VKParameters.from(
                "user_id", user_Id.toString(),
                "type", "invite"));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse vkResponse) {
                try {
                    JSONObject object = vkResponse.json;
                    // The reply's "response" is a single number, passed to the caller as the
                    // request id.
                    long requestId = object.getLong("response");
                    response.onComplete(requestId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                    vkError.errorMessage = "Fail onComplete";
                    response.onError(vkError);
                }
            }

            @Override
            public void onError(VKError error) {
                checkHTTPError(error);
                response.onError(error);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                vkError.errorMessage = "Fail attemptFailed";
                response.onError(vkError);
            }
        });
    }

    /**
     * getAppUsers replies with a plain JSON array of user ids rather than user objects, so each
     * element is read with getLong instead of through the mapper.
     */
    public void getFriendsInApp(final CallbackVkResponse<Long[]> response) {
        VKRequest request = VKApi.friends().getAppUsers(null);
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse vkResponse) {
                try {
                    JSONObject object = vkResponse.json;
                    JSONArray array = object.getJSONArray("response");
                    Long[] ids = new Long[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        Long user_id = array.getLong(i);
                        ids[i] = user_id;
                    }
                    response.onComplete(ids);
                } catch (JSONException e) {
                    e.printStackTrace();
                    VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                    vkError.errorMessage = "Fail onComplete";
                    response.onError(vkError);
                }
            }

            @Override
            public void onError(VKError error) {
                checkHTTPError(error);
                response.onError(error);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                vkError.errorMessage = "Fail attemptFailed";
                response.onError(vkError);
            }
        });
    }

    /**
     * wall.post receives the link as its attachments value alongside the message text.
     */
    public void shareOnWall(String message, String link, final CallbackVkResponse<Long> response) {
        VKRequest request = new VKRequest("wall.post", VKParameters.from(
                "message", message,
                "attachments", link));
        request.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse vkResponse) {
                try {
                    JSONObject object = vkResponse.json;
                    // The new post's id is nested as response.post_id; a missing field throws
                    // JSONException and becomes a custom error.
                    long post_id = object.getJSONObject("response").getLong("post_id");
                    response.onComplete(post_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                    VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                    vkError.errorMessage = "Fail onComplete";
                    response.onError(vkError);
                }
            }

            @Override
            public void onError(VKError error) {
                checkHTTPError(error);
                response.onError(error);
            }

            @Override
            public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
                VKError vkError = new VKError(CUSTOM_ERROR_CODE);
                vkError.errorMessage = "Fail attemptFailed";
                response.onError(vkError);
            }
        });
    }

    /**
     * Only errors with an httpError set, meaning the request failed at the network level, trigger
     * the dialog; API-level errors pass through silently here.
     */
    private void checkHTTPError(VKError error) {
        if (error.httpError != null) {
            // The event is sent through the VkSocialManager singleton, so the dialog is shown by
            // whichever fragment handles SHOW_ERROR_DIALOG.
            VkSocialManager.getInstance().sendFragmentEvent(FragmentEvents.SHOW_ERROR_DIALOG.setObjects(null, false));
        }
    }
}
