/*
 * Turns a promotion link into the promotion's name and an image URL for its kind. Two link forms
 * are recognized, the promotion is looked up in SegmentationRepository, and null is returned when
 * no id is found or no promotion matches it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

public class PromotionResolver {

	/**
	 * The type field carries the image URL picked for the promotion's class, not the class itself.
	 */
	public static class ResolvedPromotion {
		/**
		 * Stays empty when the constructor gets a null name, so getName never returns null.
		 */
		public String name = "";
		public String type;
 		public ResolvedPromotion(String name , String type) {
			if(name != null) {
				this.name = name;
			}
			this.type = type;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}
	}
	public static ResolvedPromotion resolvePromotion(String href) {
		ResolvedPromotion resolvedPromotion = null;
		String promotionId = null;
		if (PromotionClickHandler.isSafeStartAction(href)) {

			PromotionUrl promotionUrl = new PromotionUrl(href);
			promotionId = !TextUtils.isEmpty(promotionUrl.getPromotionId()) ? promotionUrl.getPromotionId() : null;
		} else if (PromotionClickHandler.isPromotionAction(href)) {
			// Takes the text after "promotion/": "app/promotion/42" splits into ["app/", "42"],
			// giving "42"; for "app/promotion/" only ["app/"] remains, so the id stays null.
			String[] list = href.split("promotion/");
			promotionId = (list.length > 1) ? list[1] : null;
		}

		if (!TextUtils.isEmpty(promotionId)) {
			WMPromotionObject promotionObject = SegmentationRepository.getInstance().getPromotion(promotionId);
			if (promotionObject != null) {
				String  imageUrl = null;
				if(promotionObject.getCls() != null) {
					switch (promotionObject.getCls()) {
						case PROMOTION: {
							imageUrl = ImageUrls.connectedShoutoutUrl;
							break;
						}
						case LAUNCHER: {
							imageUrl =  ImageUrls.connectedLauncherUrl;
							break;
						}
						case SURVEY:
						case NATIVE_SURVEY:
						{
							imageUrl =  ImageUrls.connectedSurveyUrl;
							break;
						}
						case SWT: {
							imageUrl =  ImageUrls.connectedSwtUrl;
							break;
						}
						case WALKTHROUGH: {
							imageUrl =  ImageUrls.connectedWtUrl;
							break;
						}
						default: {
							break;
						}
					}
				}
				// Built whenever the promotion exists; the URL is null if the class is null or not
				// one of the cases above.
				resolvedPromotion = new ResolvedPromotion(promotionObject.getName(),imageUrl);
			}
		}
		return resolvedPromotion;
	}
}
