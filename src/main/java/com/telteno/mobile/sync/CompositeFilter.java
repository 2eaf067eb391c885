/*
 * Combines four per-media-type filters into one. setTypeEnabled switches a single child, setFlag
 * switches all of them together, and getFlag is true when any child is on. appendState writes the
 * enabled children's fragments joined by OR inside one pair of parentheses.
 */
package com.telteno.mobile.sync;

import com.telteno.mobile.sync.cache.FlagHolder;
import com.telteno.mobile.sync.cache.Flaggable;

public final class CompositeFilter extends FlagHolder
{

	private final AudioMediaFilter audioFilter = new AudioMediaFilter();
	private final DocumentTypeFilter otherFilter = new DocumentTypeFilter();
	private final ImageContentFilter imageFilter = new ImageContentFilter();
	private final VideoSelection videoFilter = new VideoSelection();

    /**
     * Array order (audio, other, image, video) fixes the order of fragments in appendState and the
     * scan order in getFlag and setFlag.
     */
    private final Flaggable[] filters = {audioFilter, otherFilter, imageFilter, videoFilter};

	public final void setTypeEnabled(MediaType type, boolean enabled)
	{
		switch (type) {
		case FILTER_OPTION_AUDIOS:
			audioFilter.setFlag(enabled);
			break;
		case FILTER_OPTION_IMAGES:
			imageFilter.setFlag(enabled);
			break;
		case FILTER_OPTION_VIDEOS:
			videoFilter.setFlag(enabled);
			break;
		// FILTER_OPTION_OTHER and any type not listed above toggle the document filter.
		default:
			otherFilter.setFlag(enabled);
			break;
		}
	}

    @Override
    public final void appendState(StringBuilder filterList)
    {
        filterList.append("(");
        // Becomes true after the first enabled child, so OR is written only between fragments.
        // With images and videos on, the output is (image OR video), and with none on it is ().
        boolean hasActiveFilter = false;
        for(int filterNumber = 0; filterNumber < filters.length; filterNumber++)
        {
            if(filters[filterNumber].getFlag())
            {
                if(hasActiveFilter)
                {
                    filterList.append(" OR ");
                }
                else
                {
                    hasActiveFilter = true;
                }
                filters[filterNumber].appendState(filterList);
            }
        }
        filterList.append(")");
    }

	@Override
	public final boolean getFlag() {
		boolean set = false;
		for(int filterNumber = 0; filterNumber < filters.length; filterNumber++)
        {
            if(filters[filterNumber].getFlag()) {
                set = true;
                break;
            }
        }
		return set;
	}

	@Override
	public final void setFlag(boolean flag) {
		for(int filterNumber = 0; filterNumber < filters.length; filterNumber++)
        {
			filters[filterNumber].setFlag(flag);
		}
	}

}
