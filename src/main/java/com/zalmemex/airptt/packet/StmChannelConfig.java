/*
 * Bundles the auth, profile, provisioning and company packets, the channel list and an
 * auto-connect flag; each starts as a new default object or false. clone is Object.clone, a
 * shallow copy, so the clone shares these packet objects and the list with the original.
 */
package com.zalmemex.airptt.packet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StmChannelConfig implements Serializable,Cloneable
{
    public AuthPacket authPacket							= new AuthPacket();
    public ProfileInfoPacket profileInfoPacket				= new ProfileInfoPacket();
    public ProvisionInfoPacket provisionInfoPacket			= new ProvisionInfoPacket();
    public CompanyInfoPacket companyInfoPacket				= new CompanyInfoPacket();
    public List<ChannelInfoPacket> channelInfoList			= new ArrayList<ChannelInfoPacket>();
    public boolean isAutoConnect 							= false;

    @Override
    public StmChannelConfig clone() throws CloneNotSupportedException {
        return (StmChannelConfig) super.clone();
    }
}
