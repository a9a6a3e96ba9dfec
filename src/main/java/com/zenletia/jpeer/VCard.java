package com.zenletia.jpeer;

/**
 * This class is a representation of the virtual
 * visiting card (vCard).
 * An instance of the class may serve as a caller ID
 * for other JAM components.
 */

public class VCard
{
  /**
   * Only this field is set by the one-argument constructor. The other getters then return null.
   */
  Identification ident; // caller ID

  Organization org;
  Delivery deliv;
  Explanatory expl;

  /**
   * Create a minimal vCard holding only the
   * identification field group.
   */
  public VCard(Identification identification)
  {
    ident = identification;
  }

  /**
   * Create a vCard from single field groups.
   */
  public VCard(Identification identification, Organization organization,
    Delivery delivery, Explanatory explanatory)
  {
    ident = identification;
    org = organization;
    deliv = delivery;
    expl = explanatory;
  }

  /**
   * This method can be used to get persistent
   * control over the vCard identification field group.
   *
   * @return Returns the identification field group
   * 	of this vCard.
   */
  public Identification openIdentification()
  {
    return ident;
  }

  /**
   * This method can be used to get persistent
   * control over the vCard identification field group.
   *
   * @return Returns the identification field group
   * 	of this vCard.
   */
  public Identification getIdentification()
  {
    // Same as openIdentification and returns the same object.
    return openIdentification();
  }

  public Organization getOrganization()
  {
    return org;
  }

  public Delivery getDelivery()
  {
    return deliv;
  }

  public Explanatory getExplanatory()
  {
    return expl;
  }
}
