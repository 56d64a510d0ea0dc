package com.rallalin.meme.library4cloud.dao;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Entity of the ACCESS_TOKEN table: the lib4cloud token of an app, its values hex-encrypted.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class AccessToken {
    private String appId;
    private String accessToken;
    private String tokenType;
    private int expires;
    private Date createDate;
    private Date updateDate;
}
