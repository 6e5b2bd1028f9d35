package com.valnonix.querytool.model;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * One saved Fusion connection. Each new instance gets a random id and its creation time; Jackson
 * overwrites both with the stored values when ConnectionService loads connections.json.
 */
public class Connection {

    private String id = UUID.randomUUID().toString();
    private String name;
    private String fusionUrl;
    private String username;
    private String encryptedPassword;
    private LocalDateTime createdAt = LocalDateTime.now();

    /**
     * For temporary connections and for Jackson.
     */
    public Connection() {
    }

    public Connection(String name, String fusionUrl, String username, String encryptedPassword) {
        this.name = name;
        this.fusionUrl = fusionUrl;
        this.username = username;
        this.encryptedPassword = encryptedPassword;
    }

    public String getId() { return id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getFusionUrl() { return fusionUrl; }
    public void setFusionUrl(String fusionUrl) { this.fusionUrl = fusionUrl; }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public String getEncryptedPassword() { return encryptedPassword; }
    public void setEncryptedPassword(String encryptedPassword) { this.encryptedPassword = encryptedPassword; }

    public LocalDateTime getCreatedAt() { return createdAt; }
}
