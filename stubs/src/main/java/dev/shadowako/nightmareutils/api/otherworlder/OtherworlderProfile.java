// Stand-in for nightmareutils' OtherworlderProfile: a spawn profile (skills to grant, behaviour).
package dev.shadowako.nightmareutils.api.otherworlder;

import java.util.ArrayList;
import java.util.List;

public class OtherworlderProfile {
    public boolean testEntity;
    public String behavior = "";
    public List<String> skillIds = new ArrayList<>();
    public List<String> skillNameTokens = new ArrayList<>();
}
