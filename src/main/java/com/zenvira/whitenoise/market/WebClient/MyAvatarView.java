/*
 * Shows the signed-in user's own avatar and role badge, and redraws them as login state changes.
 * It registers with LoginManager while attached to a window and unregisters on detach.
 * refreshImage picks the default image from the online or offline resource. refreshBadge then
 * loads the user's avatar URL or falls back to a resource, and sets the badge from the user's
 * role. Every login event runs the two in that order.
 */
package com.zenvira.whitenoise.market.WebClient;

import app.marketdata.MarketJsonParser;

import android.content.Context;
import android.util.AttributeSet;

public class MyAvatarView extends AvatarView implements LoginManager.LoginListener {

    /**
     * Zero means unset; setDefaultImageResource ignores zero, so the default chosen by AvatarView
     * stays in place.
     */
    protected int offlineImageResource;
    protected int onlineImageResource;

    public MyAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only changes the default drawable. The new default shows the next time the inner view
     * reloads, for example when refreshBadge clears its URL.
     */
    private void refreshImage()
    {
        if(webImageView == null) {
            return;
        }

        LoginManager loginManager = LoginManager.getInstance(getContext());
        if(loginManager.isLoggedIn()) {
            webImageView.setDefaultImageResource(onlineImageResource);
        } else {
            webImageView.setDefaultImageResource(offlineImageResource);
        }
    }

    /**
     * When logged in, guests and users with no avatar URL get the online resource set directly,
     * and others get their avatar URL loaded. The role icon shows only when showBadge is on and
     * the icon id is non-zero. When logged out, clearing the URL shows the default that
     * refreshImage just chose, and the badge is hidden.
     */
    public void refreshBadge()
    {
        if(webImageView == null) {
            return;
        }

        LoginManager loginManager = LoginManager.getInstance(getContext());
        boolean loggedIn = loginManager.isLoggedIn();
        if(loggedIn) {
            String userAvatar = loginManager.getAvatarUrl();
            boolean isGuest = loginManager.isGuest();
            if(isGuest || userAvatar.length() == 0) {
                webImageView.setImageResource(onlineImageResource);
            } else {
                setAvatarUrl(loginManager.getAvatarUrl());
            }

            if(showBadge) {
                int id = MarketJsonParser.getUserRoleIconRes(loginManager.getUserJson());
                badgeView.setImageResource(id);
                badgeView.setVisibility(id != 0 ? VISIBLE : GONE);
            } else {
                badgeView.setVisibility(GONE);
            }
        } else {
            webImageView.setImageWebUrl(null);
            badgeView.setImageResource(0);
            badgeView.setVisibility(GONE);
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        refreshImage();
        refreshBadge();
        LoginManager.getInstance(getContext()).addListener(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        LoginManager.getInstance(getContext()).removeListener(this);
    }

    /**
     * Status changes and errors reset first, clearing the image and badge before redrawing; a
     * successful login only redraws.
     */
    @Override
    public void onLoginStatus(int status) {
        reset();
        refreshImage();
        refreshBadge();
    }

    @Override
    public void onLoginSuccess() {
        refreshImage();
        refreshBadge();
    }

    @Override
    public void onLoginError(int type, String description) {
        reset();
        refreshImage();
        refreshBadge();
    }

    public void setOfflineImageResource(int resId)
    {
        this.offlineImageResource = resId;
        refreshImage();
    }

    public void setOnlineImageResource(int resId)
    {
        this.onlineImageResource = resId;
        refreshImage();
    }

    /**
     * Replaces the base behaviour, because badge visibility also depends on login state and the
     * role icon, which refreshBadge checks.
     */
    @Override
    public void setShowBadge(boolean showBadge)
    {
        this.showBadge = showBadge;
        refreshBadge();
    }

}
