/*
 * Groups the Facebook social data models and the callbacks that report each call's outcome. Every
 * listener gets a ResultAPI first, then whatever that call yields: reply JSON text, a profile list
 * or the invited ids. Posting and sending report only the result.
 */
package com.galvivo;

import com.galvivo.base.DataModel;

import java.util.List;

/**
 * Social Facebook: the data and listener types of the Facebook social calls, which
 * social/SocialFacebookImpl serves and the Facebook providers forward.
 */
public class SocialFacebook {

    /** A Facebook user's profile. */
    public static class ProfileFacebook extends DataModel {
        public String uid;
        public String email;
        public String username;
        public String profileImageUrl;
    }

    /** A game request (message or invitation) to send through Facebook. */
    public static class SocialFacebookMessage extends DataModel {
        /** The recipients' ids; with none, the user picks the recipients. */
        public String[] recipients;
        /**
         * Title, message and data default to empty text, so an unset field is "" rather than null;
         * recipients has no default and stays null until it is set.
         */
        public String dialogTitle = "";
        public String message = "";
        public String data = "";
    }

    /** responseData is the reply as JSON text, or null. */
    public interface SocialRequestListener {
        void onComplete(ResultAPI result, String responseData);
    }

    /** profileList is null when the call failed before any profile was read. */
    public interface ProfileListener {
        void onProfile(ResultAPI result, List<ProfileFacebook> profileList);
    }

    public interface PostFacebookListener {
        void onPostFacebook(ResultAPI result);
    }

    public interface SendMessageFacebookListener {
        void onSendMessageFacebook(ResultAPI result);
    }

    /** invitedList holds the recipients of a sent invitation, or null. */
    public interface ShowInvitationDialogListener {
        void onShowInvitationDialog(ResultAPI result, List<String> invitedList);
    }
}
