package com.zenletia.jamx;

/**
 * provides information about the current release of JAM if it starts */
public interface JamInfoboard {

  /** @return the current version stamp */
  public String getVersion();

  /** @return the current name of the release */
  public String getName();

  /** @return the general description for potential new users */
  public String getDescription();

  /** @return the temporarily developer */
  public String getDeveloperInfo();
}
